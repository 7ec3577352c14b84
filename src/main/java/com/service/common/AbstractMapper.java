/*
 * Declares an empty abstract base class with no members at all.
 */
package com.service.common;

public abstract class AbstractMapper { }
