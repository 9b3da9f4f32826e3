<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies a document as it is, indented by two spaces. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xalan="http://xml.apache.org/xslt" exclude-result-prefixes="xalan">
  <xsl:output method="xml" encoding="US-ASCII" indent="yes" xalan:indent-amount="2"/>
  <xsl:strip-space elements="*"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
