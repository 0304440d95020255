/*
 * Names the placements that banner loads can pass.
 */
package com.ixlerel.dev5495.app665077;

/** Stands in for an ad service's settings: there is no ad network here. */
public class AdSettings {

    public enum AdPlacement { CONTENT, BANNER, DETAILS }
}
