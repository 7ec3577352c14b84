/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.service.common;

public abstract class PlaceholderC {
    
}
