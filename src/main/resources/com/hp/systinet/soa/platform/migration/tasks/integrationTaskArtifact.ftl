<?xml version="1.0" encoding="UTF-8"?>
<#-- Meta of a new Task that runs a Job Tool. Parameters: path, uuid, timestamp, name and description
     (escaped), toolPath (the tool's path without the leading "/"). -->
<r:meta xmlns:r="http://systinet.com/2005/05/repository">
  <r:path>${path}</r:path>
  <r:collection>${path?keep_before_last("/")}/</r:collection>
  <r:uuid>${uuid}</r:uuid>
  <r:revision>
    <r:number>1</r:number>
    <r:timestamp>${timestamp}</r:timestamp>
    <r:lastDataRevision>0</r:lastDataRevision>
  </r:revision>
  <r:type>text/xml</r:type>
  <r:extensions>
    <r:descriptor>
      <a:taskArtifact xmlns:a="http://systinet.com/2005/05/soa/model/artifact"
                      xmlns:g="http://systinet.com/2005/05/soa/model/propertyGroup"
                      xmlns:p="http://systinet.com/2005/05/soa/model/property"
                      xmlns:xlink="http://www.w3.org/1999/xlink">
        <g:nameGroup><p:name>${name}</p:name></g:nameGroup>
        <g:descriptionGroup><p:description>${description}</p:description></g:descriptionGroup>
        <g:artifactTypeGroup>
          <p:artifactType taxonomyUri="urn:com:systinet:soa:model:taxonomies:artifactTypes"
                          name="Task" value="urn:com:systinet:soa:model:artifacts:system:task"/>
        </g:artifactTypeGroup>
        <p:tool xlink:href="${toolPath}"/>
      </a:taskArtifact>
    </r:descriptor>
  </r:extensions>
</r:meta>
