/*
 * Declares a FileProvider subclass that adds nothing to its parent.
 */
package com.valnevo.email;

import androidx.core.content.FileProvider;

public class SimpleFileProvider extends FileProvider {
}
