/*
 * Declares an abstract base class with no fields or methods.
 */
package com.service.common;

public abstract class AbstractSession {
}
