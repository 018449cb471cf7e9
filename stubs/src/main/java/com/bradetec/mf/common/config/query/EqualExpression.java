package com.bradetec.mf.common.config.query;
public class EqualExpression extends BooleanExpression { public AttributeName getFirstOperand(){return null;} public Object getSecondOperand(){return null;} }
