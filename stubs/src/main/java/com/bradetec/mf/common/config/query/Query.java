/*
 * Stand-in for the framework type of the same name, which cannot be had. Written from its callers
 * in this project.
 */
package com.bradetec.mf.common.config.query;

/**
 * Directory query: a from clause, an optional where clause (all expressions ANDed) and a select
 * clause. The local directory service always returns whole elements, whatever is selected.
 */
public class Query implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private From m_from;
	private Where m_where;
	private Select m_select;

	public void setFrom(From f)
	{
		m_from = f;
	}

	public From getFrom()
	{
		return m_from;
	}

	public void setWhere(Where w)
	{
		m_where = w;
	}

	/** The where clause, or null (no condition). */
	public Where getWhere()
	{
		return m_where;
	}

	public void setSelect(Select s)
	{
		m_select = s;
	}

	public Select getSelect()
	{
		return m_select;
	}
}
