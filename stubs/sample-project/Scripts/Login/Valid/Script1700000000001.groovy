import com.kms.katalon.core.util.KeywordUtil

String user = 'user@example.com'
KeywordUtil.logInfo("Logging in as ${user}")
assert user.contains('@')
