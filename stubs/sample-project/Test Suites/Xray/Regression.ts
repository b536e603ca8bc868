<?xml version="1.0" encoding="UTF-8"?>
<TestSuiteEntity>
   <description></description>
   <name>Regression</name>
   <tag></tag>
   <testSuiteGuid>5e6f7a8b-9c0d-4e1f-8a2b-3c4d5e6f7a8b</testSuiteGuid>
   <testCaseLink>
      <guid>a1000000-0000-4000-8000-000000000001</guid>
      <isRun>true</isRun>
      <testCaseId>Test Cases/Login/Valid</testCaseId>
   </testCaseLink>
   <testCaseLink>
      <guid>a1000000-0000-4000-8000-000000000002</guid>
      <isRun>true</isRun>
      <testCaseId>Test Cases/Cart/AddItem</testCaseId>
   </testCaseLink>
   <testCaseLink>
      <guid>a1000000-0000-4000-8000-000000000003</guid>
      <isRun>true</isRun>
      <testCaseId>Test Cases/Search</testCaseId>
   </testCaseLink>
</TestSuiteEntity>
