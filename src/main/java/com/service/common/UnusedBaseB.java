/*
 * Declares an empty abstract class with no members, so a subclass inherits no state or behavior
 * from it.
 */
package com.service.common;

public abstract class UnusedBaseB {
}
