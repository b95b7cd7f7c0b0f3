/**
 * Stand-ins for the gateway's configuration beans. The endpoint beans are read from XML by field:
 * {@code <proxy name="..."><connection><basePath>...</basePath></connection></proxy>} and
 * {@code <target name="..."><connection><url>...</url></connection></target>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.quavifen.messaging.config.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
