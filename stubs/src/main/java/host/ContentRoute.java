// Stand-in for the host: marks a JAX-RS resource served under /repository (the host's content route).
package host;

public interface ContentRoute
{
}
