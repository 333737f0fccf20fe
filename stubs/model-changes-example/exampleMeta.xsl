<?xml version="1.0" encoding="UTF-8"?>
<!-- Meta of an example artifact: one without a description gets one. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:r="http://systinet.com/2005/05/repository"
                xmlns:g="http://systinet.com/2005/05/soa/model/propertyGroup"
                xmlns:p="http://systinet.com/2005/05/soa/model/property">
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
    <xsl:template match="r:descriptor/*[not(g:descriptionGroup)]">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <g:descriptionGroup>
                <p:description>Migrated example</p:description>
            </g:descriptionGroup>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
