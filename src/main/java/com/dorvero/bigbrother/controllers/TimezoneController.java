package com.dorvero.bigbrother.controllers;

/**
 * Only the type of an unused field in LoginActivity; the time zone is read by ITX.procTimeZone.
 */
public class TimezoneController {
}
