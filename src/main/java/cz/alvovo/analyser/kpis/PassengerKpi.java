/*
 * Declares an empty public class in the KPI package with no members.
 */
package cz.alvovo.analyser.kpis;

public class PassengerKpi {
}
