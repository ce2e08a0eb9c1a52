/*
 * Declares an empty class with no fields, methods or constructor parameters.
 */
package com.clj.fastble

class BleHelperApiModelOutline0
