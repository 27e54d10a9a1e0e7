/*
 * Stand-in for the SVGA animation player library, which no registry here serves; see README.
 * A type only.
 */
package com.opensource.svgaplayer;

public class SVGADynamicEntity {
}
