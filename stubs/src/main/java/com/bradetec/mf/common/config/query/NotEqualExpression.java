package com.bradetec.mf.common.config.query;
public class NotEqualExpression extends EqualExpression {}
