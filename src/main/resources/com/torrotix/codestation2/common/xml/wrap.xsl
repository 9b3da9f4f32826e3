<?xml version="1.0" encoding="UTF-8"?>
<!-- Puts a command's document inside a command-output element, indented by two spaces. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xalan="http://xml.apache.org/xslt" exclude-result-prefixes="xalan">
  <xsl:output method="xml" encoding="US-ASCII" indent="yes" xalan:indent-amount="2"/>
  <xsl:strip-space elements="*"/>
  <xsl:template match="/">
    <command-output xmlns="http://www.torrotix.com/schema/cs/command-output/1.0">
      <xsl:copy-of select="*"/>
    </command-output>
  </xsl:template>
</xsl:stylesheet>
