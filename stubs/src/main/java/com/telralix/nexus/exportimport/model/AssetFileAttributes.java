// Stand-in for the export/import module: the attributes of an exported asset file.
package com.telralix.nexus.exportimport.model;

public class AssetFileAttributes
{
}
