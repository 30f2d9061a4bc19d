/* Stand-in for the channel SDK's native helper libgangaOnlineUnityHelper.so: AppActivity only loads it. */
