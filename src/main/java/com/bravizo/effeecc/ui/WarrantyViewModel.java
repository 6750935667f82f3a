/*
 * Empty view model that WarrantyFragment obtains; it holds no state.
 */
package com.bravizo.effeecc.ui;

import androidx.lifecycle.ViewModel;

public class WarrantyViewModel extends ViewModel {
}
