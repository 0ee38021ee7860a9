/*
 * Declares IntentConfig, a class with no fields, methods or behavior.
 */
package com.garnovan.app.config

class IntentConfig {

}
