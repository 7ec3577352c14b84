/*
 * Declares an abstract base class whose body is empty.
 */
package com.service.common;

public abstract class AbstractBridge {
}
