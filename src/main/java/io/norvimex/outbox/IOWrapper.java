package io.norvimex.outbox;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

public class IOWrapper
{
	
	/* Internal state. */
	private EventLoop loop;
	private IOListener listener;
	private Boolean connected = false;
	private AsynchronousSocketChannel socket = null;
	private List<Pair<String,Callback>> queue = new LinkedList<Pair<String,Callback>>();
	private AsynchronousChannelGroup group;
	
	
	/* Constructor. */
	public IOWrapper(IOListener listener)
	{
		/* Cache the listener. */
		this.listener = listener;
		
		/* Now make the event loop. */
		this.loop = new EventLoop();
		this.loop.runInBackground();
		
		/* Initialize the thread pool. */
		try
		{
			// A single-thread group so completion handlers never run concurrently; state changes
			// are still posted to the event loop.
			this.group = AsynchronousChannelGroup.withThreadPool(
				Executors.unconfigurableExecutorService(
					Executors.newFixedThreadPool(1)));
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public EventLoop getEventLoop()
	{
		return loop;
	}

	
	/* Public API. */
	public void connect(String host, int port)
	{
		loop.runOrPost(() -> {
	
			/* Sever first. */
			this.doClose();
		
			/* Now, make a new connection. */
			try
			{
				socket = AsynchronousSocketChannel.open(group);
			}
			catch (IOException e)
			{
				// Report the drop; there is no channel to connect.
				listener.onDrop();
				return;
			}
			socket.connect(new InetSocketAddress(host, port), socket, new CompletionHandler<Void, AsynchronousSocketChannel>()
			{
				@Override
				public void completed(Void result, AsynchronousSocketChannel channel)
				{
					// Back on the event loop.
					loop.post(() -> {
						
						/* Reset the connection. */
						connected = true;
						
						// Send "online" event.
						listener.onConnect();
						
						/* Start reading. */
						doRead();

					});
			
				}
	
				@Override
				public void failed(Throwable exc, AsynchronousSocketChannel channel)
				{
					drop(channel);
				}
			});

		});
	}

	
	/* Reading methods. */
	private void doRead()
	{
		if (socket != null)
		{
			// ByteBuffer for reads.
		    final ByteBuffer buffer = ByteBuffer.allocate(2048);
			socket.read(buffer, socket, new CompletionHandler<Integer, AsynchronousSocketChannel>()
			{
				@Override
				public void completed(Integer result, AsynchronousSocketChannel channel)
				{
					// A read of -1 means end of stream; the connection is treated as dropped.
					if (result.intValue() < 1)
					{
						buffer.clear();
						drop(channel);
					}
					else
					{
						// Switch buffer to reading mode.
						buffer.flip();
						
						// Now process the message.
						final String bytes = new String(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
						
						// Now clear it.
						buffer.clear();
						
						// And dispatch it onto the event loop.
						loop.post(() -> {
							// Process it.
							listener.onInput(bytes);
					
							// Now back into the reader.
							doRead();
						});
					}
				}
				
				@Override
				public void failed(Throwable exc, AsynchronousSocketChannel channel)
				{
					drop(channel);
				}
			});
		}
	}

	
	/* Writing methods. */
	public void write(String bytes, Callback callback)
	{
		loop.runOrPost(() -> {

			// Prior to this queueing, were we writing?
			boolean writing = !queue.isEmpty();
			
			// Queue it.
			queue.add(new Pair<String,Callback>(bytes, callback));
	
			// Did we just start writing?
			if (!writing)
			{
				// Go.
				doWrite(null);
			}

		});
	}

	private void doWrite(ByteBuffer buffer)
	{
		// While disconnected, writing fails the whole queue immediately instead of holding it.
		if (connected && socket != null)
		{
			// Reset the buffer if none is provided.
			if (buffer == null)
			{
				// The head entry stays in the queue until its write completes, so write() can tell
				// a write is in progress.
				buffer = ByteBuffer.wrap(queue.get(0).first.getBytes());
			}
		
			// Write to the socket.
			final ByteBuffer buffer2 = buffer;
			final AsynchronousSocketChannel channel = socket;
			socket.write(buffer, buffer, new CompletionHandler<Integer, ByteBuffer>()
			{
				@Override
				public void completed(Integer length, ByteBuffer buffer)
				{
					// If there's data remaining,
					// make sure to schedule more writes.
					if (buffer.hasRemaining())
					{
						// Just write to the socket another time.
						loop.post(() -> doWrite(buffer2));
					}
					else
					{
						// Completed! Get the callback so you can
						// invoke later.
						loop.post(() -> {
							// Note whether more is queued before calling back.
							if (!queue.isEmpty())
							{
								// The entry is removed before its callback runs, so a write issued
								// from the callback queues behind any remaining entries instead of
								// starting a second concurrent write.
								final Callback callback = queue.remove(0).second;
								boolean writing = !queue.isEmpty();
								callback.invoke(null);
								
								// Time to still write?
								if (writing)
								{
									doWrite(null);
								}
							}
						});
					}
				}
	
				@Override
				public void failed(Throwable exc, ByteBuffer attachment)
				{
					drop(channel);
				}
			});
		}
		else
		{
			drainQueue();
		}
	}

	
	/* Clean up. */
	public void close()
	{
		// Only the connection closes. The event loop and the channel group stay, so that a stopped
		// endpoint can start and connect again through them.
		doClose();
	}
	
	/* Closes the channel and reports the drop, unless a later connect or close has already
	 * replaced the channel: then its late failure is not the current connection's. */
	private void drop(AsynchronousSocketChannel channel)
	{
		loop.runOrPost(() -> {
			if (channel == socket)
			{
				doClose();
				listener.onDrop();
			}
		});
	}

	private void doClose()
	{
		// Closing marks the wrapper disconnected and fails every queued write with a "drain"
		// error.
		loop.runOrPost(() -> {
			connected = false;
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
				socket = null;
			}
			drainQueue();
		});
		
	}

	private void drainQueue()
	{
		queue.forEach((pair) -> {
			pair.second.invoke(new Throwable("drain"));
		});
		queue.clear();
	}


	/* Sub-classes. */
	public interface Callback
	{
		public void invoke(Throwable error);
	}
	
	public class Pair<A,B>
	{
		public final A first;
		public final B second;
		
		public Pair(A first, B second)
		{
			this.first = first;
			this.second = second;
		}
	}

}
