/*
 * Stand-in for the host, Katalon Studio, which generates this class from the execution profile: the variables
 * of the project's default profile, Profiles/default.glbl, whose initValue is Groovy text.
 */
package internal

import com.kms.katalon.core.configuration.RunConfiguration

class GlobalVariable {
	static Object xrayMasterPass = initValue('xrayMasterPass')

	private static Object initValue(String name) {
		File profile = new File(RunConfiguration.getProjectDir(), 'Profiles/default.glbl')
		def variable = profile.exists() ? new XmlSlurper().parse(profile).GlobalVariableEntity.find { it.name.text() == name } : null
		return variable ? new GroovyShell().evaluate(variable.initValue.text()) : null
	}
}
