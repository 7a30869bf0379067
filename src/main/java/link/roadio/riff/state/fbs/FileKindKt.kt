package link.roadio.riff.state.fbs
