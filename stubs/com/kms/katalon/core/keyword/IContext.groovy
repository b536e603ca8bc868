/* Stand-in for the host, Katalon Studio: the context of a settings-page event. */
package com.kms.katalon.core.keyword

interface IContext {
}
