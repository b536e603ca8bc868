import com.jalvelor.Browserstack

Browserstack.startApplication('apps/sample.apk', 'bs://sample-app-id', false)
