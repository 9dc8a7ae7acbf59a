/*
 * Declares an empty type with no fields or methods.
 */
package com.zaltanix.ship.model.report;

public class ReportStartVoyage {
}
