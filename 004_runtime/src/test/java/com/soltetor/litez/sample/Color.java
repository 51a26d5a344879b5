/*
 * Enum usable as a field type; Note stores it as text, with RED as a default.
 */
package com.soltetor.litez.sample;

import com.soltetor.litez.annotations.entity.SupportedEnum;

@SupportedEnum
public enum Color {
    RED, GREEN, BLUE
}
