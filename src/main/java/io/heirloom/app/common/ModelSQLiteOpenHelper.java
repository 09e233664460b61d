/*
 * Base SQLiteOpenHelper whose schema comes entirely from the models a subclass returns from
 * buildContentProviderModels. On first creation it runs each model's create statement in array
 * order. On any version change it runs each model's drop statement and then creates them all
 * again. An upgrade therefore discards every stored row in those tables.
 */
package io.heirloom.app.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.heirloom.app.common.model.IContentProviderModel;

public abstract class ModelSQLiteOpenHelper extends SQLiteOpenHelper
{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = ModelSQLiteOpenHelper.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;

	public ModelSQLiteOpenHelper(
			Context context, String dbName, int dbVersion)
	{
		// A null cursor factory makes SQLite use its default cursors.
		super(context, dbName, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		IContentProviderModel[] models = buildContentProviderModels();
		for (IContentProviderModel model : models)
		{
			String createTable = model.getCreateTable();
			sqLiteDatabase.execSQL(createTable);
		}
	}

	@Override
	public void onUpgrade(
			SQLiteDatabase sqLiteDatabase,
			int oldVersion, int newVersion)
	{
		// drop all model tables and recreate them
		IContentProviderModel[] models = buildContentProviderModels();
		for (IContentProviderModel model : models)
		{
			String dropTable = model.getDropTable();
			sqLiteDatabase.execSQL(dropTable);
		}
		onCreate(sqLiteDatabase);
	}
	
	/**
	 * Called on every create and upgrade. The drop and create statements must cover the same
	 * tables for an upgrade to rebuild cleanly.
	 */
	public abstract IContentProviderModel[] buildContentProviderModels();
}
