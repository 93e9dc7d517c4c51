/*
 * Base of the analyzer outputs; GetType tells a caller which subclass it holds before it casts.
 */
package com.ixnotec.speechanywhere.internal;

public abstract class AnalyzerResult {

    public abstract ResultType GetType();
}
