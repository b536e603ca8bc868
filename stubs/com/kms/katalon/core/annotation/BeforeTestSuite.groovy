/* Stand-in for the host, Katalon Studio: marks a suite listener method that the runner calls Before the suite. */
package com.kms.katalon.core.annotation

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface BeforeTestSuite {
}
