/*
 * Empty FileProvider subclass; all its behavior comes from the library base class.
 */
package com.dorvetro.quick.app.file_provider;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
