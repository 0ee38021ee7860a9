/*
 * Subclasses the AndroidX FileProvider without adding members, so all behavior comes from the base
 * class.
 */
package com.garnovan.core.utils;

import androidx.core.content.FileProvider;

public class ZDFileProvider extends FileProvider {

}
