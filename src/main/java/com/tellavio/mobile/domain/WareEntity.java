/*
 * An empty class with no fields or methods, so instances carry no data.
 */
package com.tellavio.mobile.domain;

public class WareEntity {
}
