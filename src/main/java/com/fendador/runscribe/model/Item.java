package com.fendador.runscribe.model;

/**
 * Marker interface without methods, implemented by RunItem, CalibrationItem and
 * AggregateStatsItem.
 */
public interface Item {

}
