/*
 * Rebuilds the album, artist and genre catalog of a snapshot from its nodes, carrying identities
 * and lifetimes over from the previous snapshot. build first turns chapter fragments and explicit
 * albums into claimed sets of nodes. It then hands the remaining independent tracks to a grouping
 * policy and lets SinglesClassifier split the ordinary groups into albums and singles lists. Each
 * candidate is matched against a retained album of its kind so it keeps that album's id, or else
 * gets an id through allocate. Artists and genres are derived from the finished albums'
 * attributes, and entries no longer referenced survive as empty entries until their ttl runs out.
 */
package link.roadio.cuetree

/**
 * build keeps all its working state in locals, so only the injected collaborators are shared
 * between calls.
 */
class CatalogBuilder(
    val ids: IdAllocator,
    val genres: GenreResolver,
    val grouping: AlbumGroupingPolicy,
    val ttl: Long,
    val cancel: Cancellation,
    val vocabulary: CatalogVocabulary = CatalogVocabulary.EMPTY,
) {

    /**
     * Returns a copy of snapshot with albums, artists and genres replaced. observed and
     * observedExpansions come from the current pass, previous supplies retained entries, and
     * reuseExpansions keeps expansions rebuilt from retained albums even when their parent is
     * available.
     */
    fun build(
        snapshot: Snapshot,
        previous: Snapshot,
        observed: List<ExplicitAlbum> = emptyList(),
        observedExpansions: List<ChapterExpansion> = emptyList(),
        reuseExpansions: Boolean = false,
    ): Snapshot {
        // Every source index in this method, including those stored on retained albums, is read
        // against this list.
        val nodes = snapshot.nodes

        // Two albums with the same members in a different order get different signatures, because
        // members are compared as an ordered list of id and attributes.
        fun buildSignature(
            nodes: List<Node>,
            title: String,
            attributes: Map<String, List<String>>,
            sources: List<Int>,
        ): Triple<String, Map<String, List<String>>, List<Pair<MediaId, Map<String, List<String>>>>> =
            Triple(title, attributes, sources.map { nodes[it].id to nodes[it].attributes })

        // Maps each source to the first node sharing its media id, kind and attributes whose life
        // is available, keeping the old index when none qualifies; the list keeps its order and
        // length.
        fun buildRefreshed(
            nodes: List<Node>,
            snapshot: Snapshot,
            sources: List<Int>,
        ): List<Int> = sources.map { source ->
            val node = nodes[source]
            snapshot.sources(node.id).firstOrNull {
                nodes[it].kind == node.kind &&
                    nodes[it].attributes == node.attributes &&
                    nodes[it].life.available
            } ?: source
        }

        // The member list of buildSignature without title and attributes, used to compare content
        // alone.
        fun buildMembers(
            nodes: List<Node>,
            sources: List<Int>,
        ): List<Pair<MediaId, Map<String, List<String>>>> = sources.map { nodes[it].id to nodes[it].attributes }

        // Albums past ttl at this generation take no further part, neither as lineage nor as
        // placeholders.
        val retained = previous.albums.filterNot { it.life.expired(snapshot.generation, ttl) }
        // Bases already expanded in observedExpansions take precedence over expansions rebuilt
        // from retained albums.
        val observedExpansionBases = observedExpansions.map { nodes[it.base].id }.toSet()
        // Rebuilds chapter expansions from the FRAGMENT sources of retained ordinary albums, one
        // per distinct parent id within each album.
        val expansions =
            retained.filter { it.kind == AlbumKind.ORDINARY }
                .flatMap { ordinary ->
                    ordinary.sources.filter { nodes[it].kind == NodeKind.FRAGMENT }
                        .groupBy { nodes[it].parentId }
                        .mapNotNull { (parentId, fragments) ->
                            if (
                                parentId == null ||
                                    parentId in observedExpansionBases
                            ) {
                                return@mapNotNull null
                            }
                            // The base is the first base-identity node whose id matches the parent
                            // under IdOrder with that node's own flags; without one the fragments
                            // are dropped.
                            val base =
                                nodes.indices.firstOrNull {
                                    nodes[it].baseIdentity &&
                                        IdOrder.matches(nodes[it].id, nodes[it].flags, parentId)
                                } ?: return@mapNotNull null
                            // Unless reuse is requested, a parent that is available in this
                            // snapshot gets no rebuilt expansion.
                            if (
                                !reuseExpansions &&
                                    snapshot.available(parentId)
                            ) {
                                return@mapNotNull null
                            }
                            // The title falls back from the base's album tag to its title tag,
                            // then to the untitled marker, and becomes the expansion's only
                            // attribute.
                            val title =
                                nodes[base].attributes.first("album")
                                    ?: nodes[base].attributes.first("title")
                                    ?: "[[UNTITLED]]"
                            ChapterExpansion(
                                base,
                                fragments,
                                title,
                                mapOf("album" to listOf(title)),
                            )
                        }
                }
        val liveExpansions =
            (observedExpansions + expansions).map {
                it.copy(sources = buildRefreshed(nodes, snapshot, it.sources))
            }
        // A base with one distinct expansion keeps it; several distinct ones become explicit albums
        val uniqueExpansions = linkedMapOf<MediaId, ChapterExpansion>()
        val ambiguousExpansions = mutableListOf<ExplicitAlbum>()
        // For example, two expansions of one base with equal title, attributes and members
        // collapse to one and stay unique; if their fragment lists differ, both become explicit
        // albums.
        for ((id, alternatives) in liveExpansions.groupBy { nodes[it.base].id }) {
            val unique =
                alternatives.distinctBy {
                    Triple(it.title, it.attributes, buildMembers(nodes, it.sources))
                }
            if (unique.size == 1) {
                uniqueExpansions[id] = unique.single()
            } else {
                ambiguousExpansions += unique.map { ExplicitAlbum(it.sources, it.title, it.attributes) }
            }
        }
        // Ambiguous expansions join the observed explicit albums and have their sources moved to
        // current available nodes.
        val refreshedExplicit =
            (observed + ambiguousExpansions).map {
                it.copy(sources = buildRefreshed(nodes, snapshot, it.sources))
            }
        // Retained explicit albums that now describe the same content as a unique expansion
        val superseded =
            retained.filter { album ->
                album.kind == AlbumKind.EXPLICIT &&
                    album.sources.isNotEmpty() &&
                    uniqueExpansions.values.any { expansion ->
                        buildMembers(nodes, buildRefreshed(nodes, snapshot, album.sources)) ==
                            buildMembers(nodes, expansion.sources) &&
                            (
                                (album.title == expansion.title && album.attributes == expansion.attributes) ||
                                    (
                                        album.title == "[[UNTITLED]]" &&
                                            album.attributes.first("album") == null &&
                                            album.attributes.first("title") == null
                                    )
                            )
                    }
            }.mapTo(LinkedHashSet()) { it.id }
        // Observed and ambiguous albums come before retained ones, so distinctBy keeps those when
        // signatures coincide; the sources of every album are refreshed again before comparison.
        val explicit =
            (refreshedExplicit + retained.filter {
                // Empty retained explicit albums, such as placeholders from earlier generations,
                // are not revived.
                it.kind == AlbumKind.EXPLICIT && it.sources.isNotEmpty() && it.id !in superseded
            }.map { ExplicitAlbum(it.sources, it.title, it.attributes) })
                .map { it.copy(sources = buildRefreshed(nodes, snapshot, it.sources)) }
                .distinctBy { buildSignature(nodes, it.title, it.attributes, it.sources) }
        // Any base whose id matches one of these parents counts as covered by an explicit album.
        val coveredParents =
            explicit.flatMap { album ->
                album.sources.mapNotNull { nodes[it].parentId }
            }.toSet()
        // Here the match is checked with flags 0, unlike the per-node flags used above.
        val selectedExpansions =
            uniqueExpansions.filterKeys { id ->
                coveredParents.none { IdOrder.matches(id, 0, it) }
            }
        // Several nodes can carry one expansion's base id; the first playable one in parent, name
        // and id order stands for it, or else the first in that order.
        val activeExpansionBases =
            nodes.indices
                .filter { nodes[it].baseIdentity && nodes[it].id in selectedExpansions }
                .sortedWith(
                    compareBy<Int>({ nodes[it].parentId?.hi }, { nodes[it].name }, { nodes[it].id.hi }),
                ).groupBy { nodes[it].id }
                .mapValues { (_, matches) -> matches.firstOrNull { nodes[it].playable } ?: matches.first() }
        // Tracks eligible for ordinary grouping are base-identity nodes not covered by an explicit
        // album, and for an expanded base only its chosen node; the sort fixes their order for
        // AlbumEvidence.
        val independentTracks =
            nodes.indices.filter {
                val n = nodes[it]
                n.baseIdentity &&
                    coveredParents.none { parent -> IdOrder.matches(n.id, n.flags, parent) } &&
                    (
                        n.id !in selectedExpansions ||
                            activeExpansionBases[n.id] == it
                    )
            }.sortedWith(
                compareBy<Int>(
                    { nodes[it].parentId?.hi },
                    { nodes[it].name },
                    { nodes[it].id.hi },
                    { nodes[it].id.lo },
                ),
            )
        // Explicit albums become candidates first and are never regrouped.
        val candidates = explicit.map { Candidate(AlbumKind.EXPLICIT, it.sources, it.title, it.attributes) }.toMutableList()
        val evidence =
            AlbumEvidence(
                snapshot,
                independentTracks,
                cancel,
                vocabulary,
            )
        val positions = LogicalAlbumPositions(evidence)
        val independentSet = independentTracks.toSet()
        // Collects every index taken by an ordinary group together with the indices
        // positions.claimed ties to it; singles see only representatives outside this set.
        val ordinaryClaimed = mutableSetOf<Int>()
        val explicitExpansionClaims = mutableSetOf<MediaId>()
        cancel.check()
        // The default policy is recognised by identity and receives the full evidence, while any
        // other policy sees only the snapshot and the representatives.
        val groups =
            if (grouping === DefaultAlbumGroupingPolicy) {
                AlbumGrouping(positions.evidence, positions).groups()
            } else {
                grouping.group(
                    AlbumGroupingInput(
                        snapshot,
                        positions.representatives,
                        cancel,
                        vocabulary,
                    ),
                )
            }
        for (group in groups) {
            cancel.check()
            // A policy returning an empty group, a blank title, or an ineligible or repeated
            // source aborts the whole build with IllegalArgumentException.
            require(group.sources.isNotEmpty()) { "Ordinary album group cannot be empty" }
            require(group.title.isNotBlank()) { "Ordinary album title cannot be blank" }
            val members = mutableListOf<Int>()
            val addedExpansions = mutableSetOf<MediaId>()
            for (source in group.sources) {
                // add returns false for an index already taken by an earlier group or earlier in
                // this group, so the requirement fails.
                require(source in independentSet && ordinaryClaimed.add(source)) {
                    "Ordinary album source is ineligible or assigned more than once: $source"
                }
                ordinaryClaimed += positions.claimed(source)
                // The base of a selected expansion is replaced by its fragments once per base id;
                // for example, group [7, 9], where 7 expands to [12, 13], yields members [12, 13,
                // 9].
                val expansion = selectedExpansions[nodes[source].id]
                if (expansion == null) {
                    members += source
                } else if (addedExpansions.add(nodes[source].id)) {
                    members += expansion.sources
                }
                // Recorded even when the fragments were already added, so the expansion is not
                // emitted again as an explicit album.
                if (expansion != null) {
                    explicitExpansionClaims += nodes[source].id
                }
            }
            candidates += Candidate(AlbumKind.ORDINARY, members, group.title, group.attributes)
        }
        // Expansions no ordinary group absorbed stand alone as explicit albums.
        for ((id, expansion) in selectedExpansions) {
            if (id !in explicitExpansionClaims) {
                candidates += Candidate(AlbumKind.EXPLICIT, expansion.sources, expansion.title, expansion.attributes)
                explicitExpansionClaims += id
            }
        }
        // The classifier receives the ordinary groups together with the representatives left
        // unclaimed by groups and expansions.
        val singles =
            SinglesClassifier(snapshot, positions.evidence, genres).collect(
                candidates.filter { it.kind == AlbumKind.ORDINARY }
                    .map { OrdinaryAlbumGroup(it.sources, it.title, it.attributes) },
                positions.representatives.filter {
                    it !in ordinaryClaimed &&
                        nodes[it].id !in explicitExpansionClaims
                },
            )
        // The classifier's output replaces the ordinary candidates, which keeps explicit
        // candidates ahead of them.
        candidates.removeAll { it.kind == AlbumKind.ORDINARY }
        candidates += singles.ordinary.map { Candidate(AlbumKind.ORDINARY, it.sources, it.title, it.attributes) }
        // For example, display ["A", "B"] gives the title "A; B: singles", and the names are kept
        // as albumArtist.
        candidates += singles.personal.map {
            Candidate(
                AlbumKind.ARTIST_SINGLES,
                it.sources,
                "${it.display.joinToString("; ")}: singles",
                mapOf("albumArtist" to it.display),
            )
        }
        // The global singles candidate is added on every build, even with no sources.
        candidates += Candidate(AlbumKind.SINGLES, singles.global, "[[SINGLES]]", emptyMap())

        // Ensures one retained id goes to at most one album.
        val usedAlbumIds = mutableSetOf<Long>()
        // Holds every previous album id, expired ones included, so ids drawn from next() never
        // repeat one of them.
        val retainedIds = previous.albums.map { it.id }.toMutableSet()
        // Yields no identity when there are zero or several retained global singles albums.
        val retainedGlobalSingles =
            retained.singleOrNull {
                it.kind == AlbumKind.SINGLES
            }
        // Uses the same credit key computed for candidates below; with duplicate keys associateBy
        // keeps the last album.
        val retainedPersonalSingles =
            retained.filter { it.kind == AlbumKind.ARTIST_SINGLES }
                .associateBy { SinglesClassifier.credit(it.attributes["albumArtist"].orEmpty()) }
        // Signatures are computed against current nodes, so an explicit album is recognised only
        // while its members read the same ids and attributes.
        val retainedExplicit =
            retained.filter { it.kind == AlbumKind.EXPLICIT }
                .groupBy {
                    buildSignature(nodes, it.title, it.attributes, it.sources)
                }
        val retainedById = retained.associateBy { it.id }
        // Each source index maps to the retained ordinary albums that held it, once per album
        // because of distinct.
        val retainedByTrack = mutableMapOf<Int, MutableList<Long>>()
        for (album in retained.filter { it.kind == AlbumKind.ORDINARY }) {
            for (source in album.sources.distinct()) {
                retainedByTrack.getOrPut(source) { mutableListOf() } += album.id
            }
        }
        val lineage =
            candidates.associateWith { candidate ->
                val identity =
                    when (candidate.kind) {
                        AlbumKind.SINGLES ->
                            retainedGlobalSingles

                        AlbumKind.ARTIST_SINGLES ->
                            retainedPersonalSingles[
                                SinglesClassifier.credit(
                                    candidate.attributes["albumArtist"].orEmpty(),
                                ),
                            ]

                        AlbumKind.EXPLICIT ->
                            retainedExplicit[
                                buildSignature(
                                    nodes,
                                    candidate.title,
                                    candidate.attributes,
                                    candidate.sources,
                                ),
                            ]?.firstOrNull()

                        // Each distinct source votes once for every retained album that held it,
                        // and the single top scorer wins; for example, {10: 2, 11: 1} picks 10,
                        // while the tie {10: 1, 11: 1} gives null.
                        AlbumKind.ORDINARY ->
                            candidate.sources.distinct()
                                .flatMap { retainedByTrack[it].orEmpty() }
                                .groupingBy { it }
                                .eachCount()
                                .let { votes ->
                                    val top = votes.values.maxOrNull() ?: 0
                                    votes.filterValues { it == top && it > 0 }.keys.singleOrNull()
                                }?.let { retainedById.getValue(it) }
                    }
                identity
            }
        // Counts how many candidates name each retained album.
        val claimedIdentity =
            lineage.values.filterNotNull()
                .groupingBy { it.id }.eachCount()
        val albums =
            candidates.map { candidate ->
                cancel.check()
                val matched =
                    lineage[candidate]?.takeIf {
                        // An identity named by two or more candidates goes to none of them; equal
                        // candidates share one lineage entry, and usedAlbumIds lets only the first
                        // take it.
                        claimedIdentity[it.id] == 1 &&
                            usedAlbumIds.add(it.id)
                    }
                val sources = candidate.sources
                val trackIds = orderedAlbumTrackIds(nodes, sources)
                // An empty global singles album counts as available; any other album is available
                // when one of its tracks is.
                val available =
                    if (candidate.kind == AlbumKind.SINGLES && trackIds.isEmpty()) {
                        true
                    } else {
                        trackIds.any { snapshot.available(it) }
                    }
                // Unmatched candidates get an id from albumMaterial and a fresh Life at this
                // generation, and the life is referenced when there are sources or the kind is
                // SINGLES.
                Album(
                    id =
                        matched?.id
                            ?: allocate(
                                retainedIds,
                                "album",
                                albumMaterial(
                                    candidate.kind,
                                    candidate.title,
                                    candidate.attributes,
                                    candidate.sources,
                                    nodes,
                                ),
                            ),
                    kind = candidate.kind,
                    title = candidate.title,
                    tracks = trackIds,
                    sources = sources,
                    attributes = candidate.attributes,
                    life =
                        (matched?.life ?: Life(snapshot.generation))
                            .referenced(
                                sources.isNotEmpty() || candidate.kind == AlbumKind.SINGLES,
                                available,
                                snapshot.generation,
                            ),
                )
            }.toMutableList()
        // Retained albums no candidate took over stay as empty, unreferenced placeholders until
        // ttl expires them, but superseded explicit albums are dropped at once.
        val candidateAlbumIds = albums.map { it.id }.toSet()
        retained.filter { it.id !in superseded && it.id !in candidateAlbumIds }.forEach { album ->
            val life = album.life.observe(false, snapshot.generation)
            if (!life.expired(snapshot.generation, ttl)) {
                albums += album.copy(tracks = emptyList(), sources = emptyList(), life = life)
            }
        }

        // Each envelope pairs the first seen reference with the ids of the albums that mention it
        val artistEnvelopes = linkedMapOf<String, Pair<String, LinkedHashSet<Long>>>()
        val genreEnvelopes = linkedMapOf<GenreRef, Pair<String, LinkedHashSet<Long>>>()
        // Artist references are keyed by canonical, so the first spelling seen becomes the display
        // name; only albums with sources contribute.
        albums.filter { it.sources.isNotEmpty() }.forEach { album ->
            (listOf(album.attributes) + album.sources.map { nodes[it].attributes }).forEach { attributes ->
                (attributes["artist"].orEmpty() + attributes["albumArtist"].orEmpty()).filter { it.isNotBlank() }.forEach { reference ->
                    artistEnvelopes.getOrPut(canonical(reference)) { reference to linkedSetOf() }.second += album.id
                }
                // Different reference strings resolving to one GenreRef share an envelope labelled
                // with the first string seen.
                attributes["genre"].orEmpty().filter { it.isNotBlank() }.forEach { reference ->
                    val genre = genres.resolve(reference) ?: return@forEach
                    genreEnvelopes.getOrPut(genre) { reference to linkedSetOf() }.second += album.id
                }
            }
        }
        val albumById = albums.associateBy { it.id }
        // All previous artist ids, expired ones included, are reserved against fresh allocation.
        val artistIds = previous.artists.map { it.id }.toMutableSet()
        val retainedArtists = previous.artists.filterNot { it.life.expired(snapshot.generation, ttl) }.groupBy { it.key }
        val artists =
            artistEnvelopes.map { (key, envelope) ->
                val previousValue = retainedArtists[key]?.singleOrNull()
                // getValue cannot miss, because every id in an envelope came from albums.
                val life =
                    (previousValue?.life ?: Life(snapshot.generation))
                        .referenced(
                            true,
                            envelope.second.any { albumById.getValue(it).life.available },
                            snapshot.generation,
                        )
                // A new artist's material is built from the canonical key alone.
                Artist(
                    previousValue?.id
                        ?: allocate(
                            artistIds,
                            "artist",
                            IdentityMaterial().text(key).bytes(),
                        ),
                    key,
                    envelope.first,
                    envelope.second.toList(),
                    life,
                )
            }.toMutableList()
        // Unlike retainedArtists, this reads all previous artists, and the observe-then-expire
        // check drops those whose time has run out.
        previous.artists.filter { it.key !in artistEnvelopes }.forEach { retainedArtist ->
            val life = retainedArtist.life.observe(false, snapshot.generation)
            if (!life.expired(snapshot.generation, ttl)) {
                artists += retainedArtist.copy(albums = emptyList(), life = life)
            }
        }

        val genreIds = previous.genres.map { it.id }.toMutableSet()
        val retainedGenres = previous.genres.filterNot { it.life.expired(snapshot.generation, ttl) }.groupBy { it.ref }
        val genreValues =
            genreEnvelopes.map { (ref, envelope) ->
                val previousValue = retainedGenres[ref]?.singleOrNull()
                val life =
                    (previousValue?.life ?: Life(snapshot.generation))
                        .referenced(
                            true,
                            envelope.second.any { albumById.getValue(it).life.available },
                            snapshot.generation,
                        )
                // A new genre's material combines the ref's dictionary id and text.
                Genre(ref, envelope.first, envelope.second.toList(), life, previousValue?.id ?: allocate(
                    genreIds,
                    "genre",
                    IdentityMaterial()
                        .optional(ref.dictionaryId)
                        .optionalText(ref.text)
                        .bytes(),
                ))
            }.toMutableList()
        // Unreferenced genres are kept with no albums until ttl expires them.
        previous.genres.filter { it.ref !in genreEnvelopes }.forEach { retainedGenre ->
            val life = retainedGenre.life.observe(false, snapshot.generation)
            if (!life.expired(snapshot.generation, ttl)) {
                genreValues += retainedGenre.copy(albums = emptyList(), life = life)
            }
        }
        // Nodes and every other snapshot field pass through unchanged.
        return snapshot.copy(albums = albums, artists = artists, genres = genreValues)
    }

    /**
     * The kind's ordinal leads the material, so equal content under different kinds differs;
     * global singles material is the ordinal alone.
     */
    private fun albumMaterial(
        kind: AlbumKind,
        title: String,
        attributes: Map<String, List<String>>,
        sources: List<Int>,
        nodes: List<Node>,
    ): ByteArray = IdentityMaterial().apply {
        int(kind.ordinal)
        when (kind) {
            AlbumKind.SINGLES -> Unit
            AlbumKind.ARTIST_SINGLES -> {
                // Only the credited names count, so title and members never change a personal
                // singles id; a null credit throws IllegalStateException.
                val credit = checkNotNull(SinglesClassifier.credit(attributes["albumArtist"].orEmpty()))
                int(credit.size)
                credit.forEach(::text)
            }
            else -> {
                // Encodes title, attributes, member count and each member's media id and
                // attributes in order, so any change of membership changes the material.
                text(title).attributes(attributes).int(sources.size)
                sources.forEach { source ->
                    media(nodes[source].id).attributes(nodes[source].attributes)
                }
            }
        }
    }.bytes()

    /**
     * Returns the allocator's content id when there is one, recording it in used; otherwise it
     * draws up to 100 ids from next() and returns the first not already in used.
     */
    private fun allocate(
        used: MutableSet<Long>,
        domain: String,
        material: ByteArray,
    ): Long =
        ids.contentId(domain, material)?.also { used += it } ?: run {
            repeat(100) {
                ids.next().takeIf { fresh -> used.add(fresh) }?.let {
                    return it
                }
            }
            error("ID allocator repeatedly returned existing catalog IDs")
        }

    /**
     * Because this is a data class, equal candidates form one key in the lineage map.
     */
    private data class Candidate(
        val kind: AlbumKind,
        val sources: List<Int>,
        val title: String,
        val attributes: Map<String, List<String>>,
    )
}
