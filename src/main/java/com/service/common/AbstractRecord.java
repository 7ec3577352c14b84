/*
 * Declares an empty abstract base class; it has no members.
 */
package com.service.common;

public abstract class AbstractRecord {
}
