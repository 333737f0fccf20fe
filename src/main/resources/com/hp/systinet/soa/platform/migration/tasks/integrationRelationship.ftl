<?xml version="1.0" encoding="UTF-8"?>
<#-- Relation from a new Task to its Job Tool. Parameters: sourcePath, targetPath, createdOn. -->
<r:relationship xmlns:r="http://systinet.com/2005/05/repository">
  <r:type>{http://systinet.com/2005/05/soa/model/property}tool</r:type>
  <r:state>open</r:state>
  <r:deleted>false</r:deleted>
  <r:obsolete>false</r:obsolete>
  <r:createdOn>${createdOn}</r:createdOn>
  <r:source>
    <r:path>${sourcePath}</r:path>
    <r:revision>1</r:revision>
    <r:revisionTo>0</r:revisionTo>
  </r:source>
  <r:target>
    <r:path>${targetPath}</r:path>
    <r:revision>1</r:revision>
    <r:revisionTo>0</r:revisionTo>
    <r:deleted>false</r:deleted>
  </r:target>
</r:relationship>
