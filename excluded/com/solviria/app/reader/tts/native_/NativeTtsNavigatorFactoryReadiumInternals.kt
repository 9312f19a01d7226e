// Cut from pending/com/solviria/app/reader/tts/native_/NativeTtsNavigatorFactory.kt: the navigator built
// from Readium's own internals (TtsPlayer.invoke, TtsSessionAdapter, TtsNavigator(scope, publication,
// player, adapter)), which the Readium stand-in in stubs/ does not have.
import org.readium.navigator.media.tts.session.TtsSessionAdapter
import org.readium.r2.shared.extensions.d
        // A null player is reported with the same error as an empty start, not as an engine
        // failure.
        val player = TtsPlayer.b(
            engine,
            upstreamIterator,
            fallbackIterator,
            preferences,
        ) ?: return Try.failure(TtsNavigatorFactory.Error.UnsupportedPublication())

        val metadata = metadataProvider.createMetadataFactory(publication)
        val mediaMetadata = metadata.publicationMetadata()
        // One playlist item per reading-order entry, so playlist indices match reading-order
        // indices.
        val playlist = publication.readingOrder.indices.map { index ->
            MediaItem.Builder()
                .setMediaMetadata(metadata.resourceMetadata(index))
                .build()
        }
        // This scope is handed to the navigator, which owns it from here on; the voices flow runs
        // in it.
        val tileScope = MainScope()
        val voices = player.l().d(tileScope) { engineVoice ->
            ttsEngineProvider.b(engineVoice)
        }
        // Applies playback parameters from the media session to the player's settings.
        val parameters = { commandParameters: PlaybackParameters ->
            player.y(ttsEngineProvider.f(player.I(), commandParameters))
        }

        // Stop requests from the media session are forwarded to the listener, and engine errors
        // are mapped by the provider.
        val adapter = TtsSessionAdapter(
            application,
            player,
            mediaMetadata,
            playlist,
            listener::onStopRequested,
            voices,
            parameters,
            ttsEngineProvider::mapEngineError,
        )

        return Try.success(
            TtsNavigator(
                tileScope,
                publication,
                player,
                adapter,
            )
        )
