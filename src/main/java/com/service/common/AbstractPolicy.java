/*
 * Declares an abstract base class with an empty body.
 */
package com.service.common;

public abstract class AbstractPolicy {
}
