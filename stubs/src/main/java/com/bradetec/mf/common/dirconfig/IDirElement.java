package com.bradetec.mf.common.dirconfig;
import com.bradetec.mf.common.config.*;
public interface IDirElement extends IBasicElement { IAttributeSet getAttributes(); String getSuperElementName(); IBasicElement doneUpdate() throws ConfigException; IBasicElement createWritableClone(); }
