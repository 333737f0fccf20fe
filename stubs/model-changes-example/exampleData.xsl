<?xml version="1.0" encoding="UTF-8"?>
<!-- Data of an example artifact: version 1 becomes version 2. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ex="urn:example:data">
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
    <xsl:template match="ex:example/@version">
        <xsl:attribute name="version">2</xsl:attribute>
    </xsl:template>
</xsl:stylesheet>
