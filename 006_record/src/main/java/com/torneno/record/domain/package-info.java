/**
 * Makes JAXB qualify every element bound in this package with its schema namespace.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED)
package com.torneno.record.domain;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
