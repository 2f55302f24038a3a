package com.selnevo.solakuten.activities;

/**
 * The studio list of the "available" menu item: the same list as SunbedStudioList, open to
 * every customer.
 */
public class SupplierStudios extends SunbedStudioList {
}
