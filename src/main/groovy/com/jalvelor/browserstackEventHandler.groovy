/*
 * Handles a control selection event by saving a Remote-driver custom profile whose desired
 * capabilities carry the 'key' data field under 'clientsecret', after creating test.txt in the
 * working directory.
 */
package com.jalvelor

import com.kms.katalon.core.keyword.CustomProfile
import com.kms.katalon.core.keyword.IActionProvider
import com.kms.katalon.core.keyword.IContext
import com.kms.katalon.core.keyword.IControlSelectionEventHandler

public class browserstackEventHandler implements IControlSelectionEventHandler {
    public void handle(IActionProvider actionProvider, Map<String, Object> dataFields, IContext context) {
        CustomProfile profile = new CustomProfile()

		// Create a map to store the custom capabilities
		def customCapabilities = [:]
		// A missing 'key' field puts an empty string here, not null.
		customCapabilities['clientsecret'] = dataFields.getOrDefault('key','')
		// Set the desired capabilities
	
		profile.setName('toto' + '_test')
		profile.setDriverType('Remote')
		profile.setDesiredCapabilities(customCapabilities)
		def newFile = new File('test.txt')
		// createNewFile leaves an existing file untouched and just returns false.
		newFile.createNewFile()
		
		// Saving comes last, so the profile already holds its name, driver type and capabilities.
		actionProvider.saveCustomProfile(profile)
    }
}
