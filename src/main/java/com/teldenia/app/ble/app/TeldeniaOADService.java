/*
 * Reuses the SDK's OAD service unchanged under this app's package.
 */
package com.teldenia.app.ble.app;

import com.ixlador.braceletsdk.ble.core.OADService;

public class TeldeniaOADService extends OADService {
}
