/*
 * Serves stored terrain sections to players who request them, limited to leaf-detail sections in
 * tiles that some source player has explored. onRequest refuses unexplored or non-leaf positions
 * at once with empty data and appends the rest to that player's queue. tick takes up to eight
 * queued positions per player, but only when neither the player's budget nor the shared budget is
 * exhausted and no batch of theirs is pending. A single low-priority daemon thread reads and
 * encodes the sections and then hands the results to deliver on the server thread. deliver packs
 * the results into size-bounded packets and charges both budgets for the bytes sent.
 */
package com.welnetix.maphorizons.server;

import com.mojang.logging.LogUtils;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.core.api.internal.SharedApi;
import com.seibel.distanthorizons.core.level.IDhLevel;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.sql.dto.FullDataSourceV2DTO;
import com.seibel.distanthorizons.core.world.AbstractDhWorld;
import com.welnetix.maphorizons.Bits;
import com.welnetix.maphorizons.Config;
import com.welnetix.maphorizons.net.SectionDataPayload;
import com.welnetix.maphorizons.net.SectionRequestPayload;
import com.welnetix.maphorizons.share.ShareMath;
import com.welnetix.maphorizons.share.TokenBucket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Serves Distant Horizons terrain for explored LOD {@value #LEAF} sections on request,
 * metered by the per player and the global byte budget. Reads run off the server
 * thread, results are delivered back on it.
 */
public final class ShareServer {
	private static final Logger LOG = LogUtils.getLogger();
	private static final byte LEAF = 6;
	/**
	 * A request that would push the queue past 256 positions is dropped whole, with neither
	 * queueing nor a refusal sent.
	 */
	private static final int MAX_QUEUE = 256;
	private static final int BATCH = 8;

	/**
	 * Per-player state; inFlight keeps at most one batch per player on the worker, and bucket is
	 * created lazily by tick.
	 */
	private static final class Queue {
		final ArrayDeque<Long> positions = new ArrayDeque<>();
		ResourceLocation dim;
		TokenBucket bucket;
		boolean inFlight;
	}

	private record Read(long pos, byte[] data) {
	}

	private static final Map<UUID, Queue> QUEUES = new HashMap<>();
	private static TokenBucket global;
	/**
	 * Both flags are volatile because fail can run on the worker thread and resetBuckets may be
	 * called off the tick thread.
	 */
	private static volatile boolean failed;
	private static volatile boolean bucketsStale;

	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "MapHorizons share");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});

	private ShareServer() {
	}

	/**
	 * Returns 0 once sharing has failed, and the first API error also disables sharing for good.
	 */
	public static int protocol() {
		if (failed) {
			return 0;
		}
		try {
			return DhApi.getNetworkProtocolVersion();
		} catch (RuntimeException | LinkageError e) {
			fail(e);
			return 0;
		}
	}

	/**
	 * Logs only the first failure, and nothing clears the flag afterwards.
	 */
	private static void fail(Throwable e) {
		if (!failed) {
			LOG.error("MapHorizons: terrain sharing disabled, Distant Horizons access failed", e);
		}
		failed = true;
	}

	/**
	 * Only marks the budgets; tick rebuilds them from the current config rates, and new buckets
	 * start full.
	 */
	public static void resetBuckets() {
		bucketsStale = true;
	}

	/** Queues the explored leaf sections of a bounded request; the rest are refused with empty data. */
	public static void onRequest(ServerPlayer player, SectionRequestPayload req) {
		if (failed || !Config.SHARE_TERRAIN.get()) {
			return;
		}
		Queue q = QUEUES.computeIfAbsent(player.getUUID(), id -> new Queue());
		// A queue holds one dimension, so switching dimension discards positions still pending for
		// the old one.
		if (!req.dim().equals(q.dim)) {
			q.positions.clear();
			q.dim = req.dim();
		}
		if (q.positions.size() + req.positions().length > MAX_QUEUE) {
			return;
		}
		ExploredData data = ExploredData.get(player.server);
		Set<UUID> sources = ExploredSync.sourcesFor(player);
		List<SectionDataPayload.Section> refused = new ArrayList<>();
		for (long pos : req.positions()) {
			// A null source set means every player recorded in the explored data counts as a
			// source.
			if (DhSectionPos.getDetailLevel(pos) != LEAF || !explored(data, sources == null ? data.players() : sources, req.dim(), pos)) {
				refused.add(new SectionDataPayload.Section(pos, new byte[0]));
				continue;
			}
			q.positions.add(pos);
		}
		if (!refused.isEmpty()) {
			PacketDistributor.sendToPlayer(player, new SectionDataPayload(req.dim(), refused));
		}
	}

	/** True if any source has explored data in the requested section's tile. */
	static boolean explored(ExploredData data, Iterable<UUID> sources, ResourceLocation dim, long pos) {
		int tx = DhSectionPos.getX(pos);
		int tz = DhSectionPos.getZ(pos);
		// Checks the section's tile against each source's region map for this dimension, skipping
		// sources with no data there.
		long key = Bits.tileRegionKey(tx, tz);
		for (UUID s : sources) {
			Long2ObjectOpenHashMap<long[]> regions = data.regions(s, dim);
			if (regions != null && Bits.anyInTile(regions.get(key), tx, tz)) {
				return true;
			}
		}
		return false;
	}

	public static void tick(MinecraftServer server) {
		if (failed || QUEUES.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		if (bucketsStale) {
			bucketsStale = false;
			global = null;
			QUEUES.values().forEach(q -> q.bucket = null);
		}
		if (global == null) {
			global = new TokenBucket(Config.SHARE_GLOBAL_KBPS.get() * 1024L, now);
		}
		Iterator<Map.Entry<UUID, Queue>> it = QUEUES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, Queue> entry = it.next();
			Queue q = entry.getValue();
			// An offline player's queue is removed, and a batch still in flight for them later
			// finds no queue.
			if (server.getPlayerList().getPlayer(entry.getKey()) == null) {
				it.remove();
				continue;
			}
			if (q.inFlight || q.positions.isEmpty()) {
				continue;
			}
			if (q.bucket == null) {
				q.bucket = new TokenBucket(Config.SHARE_KBPS.get() * 1024L, now);
			}
			// ready only needs positive tokens, so a batch may overdraw. At 65536 B/s, sending
			// 100000 bytes from full leaves -34464, which takes about 526 ms to refill.
			if (!q.bucket.ready(now) || !global.ready(now)) {
				continue;
			}
			// For example, 20 queued positions go out as 8, 8 and 4 on successive eligible ticks.
			long[] batch = new long[Math.min(BATCH, q.positions.size())];
			for (int i = 0; i < batch.length; i++) {
				batch[i] = q.positions.poll();
			}
			// The flag is cleared only in deliver, so this player's queue waits until the worker's
			// result returns.
			q.inFlight = true;
			ResourceLocation dim = q.dim;
			UUID id = entry.getKey();
			WORKER.execute(() -> {
				List<Read> reads = read(dim, batch);
				// Delivery is posted back to the server thread, where the queues and buckets are
				// otherwise handled.
				server.execute(() -> deliver(server, id, dim, reads));
			});
		}
	}

	/** Reads each section's encoded data; missing or oversized sections come back empty. */
	private static List<Read> read(ResourceLocation dim, long[] positions) {
		// If the level lookup or a non-runtime error aborts the loop, positions after that point
		// get no entry and so no reply.
		List<Read> out = new ArrayList<>(positions.length);
		try {
			IDhLevel level = levelFor(dim);
			for (long pos : positions) {
				byte[] data = new byte[0];
				if (level != null && level.getFullDataProvider() != null) {
					try (FullDataSourceV2DTO dto = level.getFullDataProvider().repo.getByKey(pos)) {
						if (dto != null) {
							// The heap buffer is copied into an array and released right away, and
							// try-with-resources closes the DTO.
							ByteBuf buf = Unpooled.buffer();
							dto.encode(buf);
							data = new byte[buf.readableBytes()];
							buf.readBytes(data);
							buf.release();
							// Sections larger than MAX_BYTES minus 64 are sent as empty, the same
							// as missing ones.
							data = ShareMath.fitOrMissing(data, SectionDataPayload.MAX_BYTES);
						}
					} catch (RuntimeException e) {
						// This section comes back empty; the rest of the batch is still read.
						LOG.debug("MapHorizons: reading a shared section failed", e);
						data = new byte[0];
					}
				}
				out.add(new Read(pos, data));
			}
		} catch (LinkageError e) {
			fail(e);
		} catch (RuntimeException e) {
			LOG.debug("MapHorizons: reading a shared section failed", e);
		}
		return out;
	}

	/**
	 * Picks the loaded level whose wrapped ServerLevel has this dimension id; null makes every
	 * section in the batch empty.
	 */
	private static IDhLevel levelFor(ResourceLocation dim) {
		AbstractDhWorld world = SharedApi.getAbstractDhWorld();
		if (world == null) {
			return null;
		}
		for (IDhLevel l : world.getAllLoadedLevels()) {
			if (l.getLevelWrapper() != null
					&& l.getLevelWrapper().getWrappedMcObject() instanceof ServerLevel serverLevel
					&& serverLevel.dimension().location().equals(dim)) {
				return l;
			}
		}
		return null;
	}

	private static void deliver(MinecraftServer server, UUID id, ResourceLocation dim, List<Read> reads) {
		// The flag is cleared before any early return, so the queue resumes even if nothing is
		// sent.
		Queue q = QUEUES.get(id);
		if (q != null) {
			q.inFlight = false;
		}
		ServerPlayer player = server.getPlayerList().getPlayer(id);
		if (player == null || reads.isEmpty() || !player.connection.hasChannel(SectionDataPayload.TYPE)) {
			return;
		}
		int[] sizes = new int[reads.size()];
		long total = 0;
		for (int i = 0; i < sizes.length; i++) {
			// 16 bytes are added to each section as overhead, and the same padded total is charged
			// below.
			sizes[i] = reads.get(i).data().length + 16;
			total += sizes[i];
		}
		int start = 0;
		// Ends are exclusive indices. With sizes 30000, 30000 and 10 and a max of 50000, ends are
		// [1, 3], giving packets [0,1) and [1,3).
		for (int end : ShareMath.splitBySize(sizes, SectionDataPayload.MAX_BYTES)) {
			List<SectionDataPayload.Section> part = new ArrayList<>(end - start);
			for (int i = start; i < end; i++) {
				part.add(new SectionDataPayload.Section(reads.get(i).pos(), reads.get(i).data()));
			}
			PacketDistributor.sendToPlayer(player, new SectionDataPayload(dim, part));
			start = end;
		}
		long now = System.currentTimeMillis();
		// Buckets are charged only after sending; a bucket reset while the batch was in flight is
		// not charged.
		if (q != null && q.bucket != null) {
			q.bucket.charge(total, now);
		}
		if (global != null) {
			global.charge(total, now);
		}
	}
}
