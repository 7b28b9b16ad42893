package com.fenvitra.callsnap.database;

/**
 * Common base of the database's table classes.
 */
public class Table
{
}
