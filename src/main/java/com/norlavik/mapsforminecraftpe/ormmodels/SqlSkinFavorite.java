/*
 * ActiveAndroid model for the "favorite" table, which has a single int column, skinid. ifFavorite
 * checks whether any row holds a given id.
 */
package com.norlavik.mapsforminecraftpe.ormmodels;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "favorite")
public class SqlSkinFavorite extends Model {

    @Column(name = "skinid")
    public int skin;

    /**
     * Uses none of this instance's fields. It binds id to the placeholder, loads every matching
     * row and returns true for one or more, so duplicate rows still give true.
     */
    public boolean ifFavorite(String id) {
        List<SqlSkinFavorite> favorite = new Select()
                .from(SqlSkinFavorite.class)
                .where("skinid = ?", id)
                .execute();
        return favorite.size() > 0;
    }
}
