// Stand-in for the site runtime's com.esri.arcgis.discovery.logging.Level: the site log levels,
// ordered so that the ordinal grows with verbosity (OFF lowest, STAT highest).
package com.esri.arcgis.discovery.logging;

public enum Level {
    OFF, SEVERE, WARNING, INFO, VERBOSE, DEBUG, STAT
}
