<?xml version="1.0" encoding="UTF-8"?>
<#-- Meta of a new Job Tool. Parameters: path, uuid, timestamp, name (escaped), jobClassId, serverUuid. -->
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
      <a:jobToolArtifact xmlns:a="http://systinet.com/2005/05/soa/model/artifact"
                         xmlns:g="http://systinet.com/2005/05/soa/model/propertyGroup"
                         xmlns:p="http://systinet.com/2005/05/soa/model/property">
        <g:nameGroup><p:name>${name}</p:name></g:nameGroup>
        <g:artifactTypeGroup>
          <p:artifactType taxonomyUri="urn:com:systinet:soa:model:taxonomies:artifactTypes"
                          name="Tool" value="urn:com:systinet:soa:model:artifacts:system:tool"/>
          <p:artifactType taxonomyUri="urn:com:systinet:soa:model:taxonomies:artifactTypes"
                          name="Job Tool" value="urn:com:systinet:soa:model:artifacts:system:tool:jobTool"/>
        </g:artifactTypeGroup>
        <p:jobClassId>${jobClassId}</p:jobClassId>
        <g:r_jobParameterGroup><p:r_jobParameter name="serverUuid" value="${serverUuid}"/></g:r_jobParameterGroup>
      </a:jobToolArtifact>
    </r:descriptor>
  </r:extensions>
</r:meta>
