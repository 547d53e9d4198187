/*
 * Builds one session from a shared map of DAO configs: each config is cloned so that this session
 * has its own identity scope, the two DAOs are created on the clones, and each is registered under
 * its entity class. clear() empties both scopes. The getters hand out the same DAO instances for
 * the whole life of the session.
 */
package com.draritia.garrinix.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds the DAOs of one session and the identity scope of their entities.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig videoDaoConfig;
    private final DaoConfig locationDaoConfig;

    private final VideoDao videoDao;
    private final LocationDao locationDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone keeps this session's cached entities apart from those of other sessions built
        // from the same map; if the map has no entry for the class, get returns null and the clone
        // call throws NullPointerException.
        videoDaoConfig = daoConfigMap.get(VideoDao.class).clone();
        videoDaoConfig.initIdentityScope(type);

        locationDaoConfig = daoConfigMap.get(LocationDao.class).clone();
        locationDaoConfig.initIdentityScope(type);

        videoDao = new VideoDao(videoDaoConfig, this);
        locationDao = new LocationDao(locationDaoConfig, this);

        // Registration by entity class lets the base session's generic calls, such as
        // insert(entity), find the right DAO.
        registerDao(Video.class, videoDao);
        registerDao(Location.class, locationDao);
    }

    /**
     * Drops cached entities; later loads read their rows from the database again.
     */
    public void clear() {
        videoDaoConfig.clearIdentityScope();
        locationDaoConfig.clearIdentityScope();
    }

    public VideoDao getVideoDao() {
        return videoDao;
    }

    public LocationDao getLocationDao() {
        return locationDao;
    }
}
