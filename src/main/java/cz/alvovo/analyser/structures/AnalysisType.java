/*
 * Distinguishes the two analysis runs, before and after the PoC.
 */
package cz.alvovo.analyser.structures;

public enum AnalysisType {
	BEFORE_POC,
	AFTER_POC
}
