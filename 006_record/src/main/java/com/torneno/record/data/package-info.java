/**
 * Makes elements of JAXB schemas for this package namespace-qualified by default.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED)
package com.torneno.record.data;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
