/*
 * Lazily builds the in-app messaging components, caches them as process-wide singletons and wires
 * them into one InAppController. The repository and the rule engine share a single InAppDbManager
 * built over the Room database. The controller receives the repository, view builder, rule engine,
 * tracking manager and app-open handler. Cached components are created on the first call to their
 * getter, so only the context given in that call is used.
 */
package com.telverix.hydra.inapp

import android.content.Context
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.inapp.analytics.InAppTrackingManager
import com.telverix.hydra.inapp.database.InAppDbManager
import com.telverix.hydra.inapp.database.db.InAppRoomDB
import com.telverix.hydra.inapp.repository.LocalRepository
import com.telverix.hydra.inapp.view.ViewBuilder
import kotlinx.coroutines.Dispatchers

object InAppProvider {

  private var localRepository: LocalRepository? = null
  private var dbManager: InAppDbManager? = null
  private var viewBuilder: ViewBuilder? = null
  private var inAppController: InAppController? = null
  private var ruleEngine: InAppRuleEngine? = null
  private var trackingManager: InAppTrackingManager? = null
  private var appOpenHandler: AppOpenHandler? = null

  fun getLocalRepository(context: Context): LocalRepository {
    if (localRepository == null) {
      localRepository = LocalRepository(getDBManager(context))
    }
    return localRepository!!
  }

  fun getRuleEngine(context: Context): InAppRuleEngine {
    if (ruleEngine == null) {
      ruleEngine = InAppRuleEngine(getDBManager(context))
    }

    return ruleEngine!!
  }

  fun getDBManager(context: Context): InAppDbManager {
    if (dbManager == null) {
      val localDatabase = InAppRoomDB.getDatabase(context)
      dbManager = InAppDbManager(localDatabase)
    }

    return dbManager!!
  }

  fun getViewBuilder(): ViewBuilder {
    if (viewBuilder == null) {
      // The view builder is given the main dispatcher, which is the Android UI thread.
      viewBuilder = ViewBuilder(Dispatchers.Main)
    }

    return viewBuilder!!
  }

  fun getInAppController(context: Context): InAppController {
    if (inAppController == null) {
      // The controller is built only once, and it keeps the tracking manager and app-open handler
      // created during that call; instances made by later calls to those getters never reach it.
      inAppController =
        InAppController(
          getLocalRepository(context),
          getViewBuilder(),
          getRuleEngine(context),
          getTrackingManager(context),
          getAppOpenHandler(context)
        )
    }

    return inAppController!!
  }

  // A new instance is created on every call
  fun getTrackingManager(context: Context): InAppTrackingManager {
    trackingManager =
      InAppTrackingManager(
        HydraAPI.getDefaultInstance(context)?.coreState?.analyticManager
      )

    return trackingManager!!
  }

  // A new instance is created on every call
  fun getAppOpenHandler(context: Context): AppOpenHandler {
    appOpenHandler =
      AppOpenHandler(
        context,
        HydraAPI.getDefaultInstance(context)?.coreState?.networkManager,
        getLocalRepository(context)
      )

    return appOpenHandler!!
  }
}
