/*
 * Empty ViewModel; it adds no state or methods to its base class.
 */
package com.bravizo.effeecc.ui;

import androidx.lifecycle.ViewModel;

public class AccountViewModel extends ViewModel {
}
