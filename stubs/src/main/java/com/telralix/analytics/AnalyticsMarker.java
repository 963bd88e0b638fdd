// Stand-in for the analytics module: marks a component that reports usage gauges.
package com.telralix.analytics;

public interface AnalyticsMarker
{
}
