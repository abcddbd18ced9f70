/*
 * Abstracts license state into two questions: whether a license exists and whether it is valid.
 */
package com.solletia.pokerng.license;

public interface License {
    boolean isSet();
    boolean isValid();
}
