package io.heirloom.app.common;

/**
 * Contract for objects that hand out a QueryConfig on request.
 */
public interface IQueryConfigProvider
{
    public QueryConfig getQueryConfig();
}
